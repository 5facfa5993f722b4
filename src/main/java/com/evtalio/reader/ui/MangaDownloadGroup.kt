/*
 * Groups one manga's chapter download records and batches, deriving saved, remaining and active
 * counts from each record's state string.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.DownloadBatch
import com.evtalio.reader.DownloadRecord

data class MangaDownloadGroup(
    val id: String,
    val title: String,
    val source: String,
    val url: String,
    val cover: String,
    val chapters: List<DownloadRecord>,
    val batches: List<DownloadBatch>,
) {
    val saved: Int get() = chapters.count { it.state == "complete" }
    val remaining: Int get() = chapters.size - saved
    val active: Int get() = chapters.count { it.state == "downloading" }
    /**
     * True while any chapter or batch is not complete; a group with no chapters and no batches
     * reports no queue.
     */
    val hasQueue: Boolean get() = remaining > 0 || batches.any { it.state != "complete" }
}
