/*
 * Wraps a decoded reader image with its request details; each instance takes a process-wide
 * increasing id from a shared counter, and released is a one-way closed flag.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ChapterImageDecoder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class ReaderImageHandle(
    val image: ChapterImageDecoder.ReaderImage,
    val generation: Int,
    val url: String,
    val referer: String,
    val retainedTilePrefix: String? = null,
    val tileOwner: ReaderImageSession? = null,
    val stopPreview: () -> Unit = {}
) {
    companion object {
        private val sequence = AtomicLong()
    }

    val id = sequence.incrementAndGet()
    val released = AtomicBoolean()
}
