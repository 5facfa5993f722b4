/*
 * Groups a DownloadRecord with an owner, endpoint, chapter URL and mangaHub flag.
 */
package com.evtalio.reader

internal data class DownloadRecoveryRequest(
    val owner: String,
    val endpoint: String,
    val record: DownloadRecord,
    val chapterUrl: String,
    val mangaHub: Boolean
)
