/*
 * Decodes a page's overview preview while holding a permit from one shared semaphore, so at most
 * two such decodes run at once across all callers.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap

import com.evtalio.reader.ChapterImageDecoder
import com.evtalio.reader.ChapterImagePolicy

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Overview decodes share one semaphore so only a limited number run at once.
private val overviewDecodes = Semaphore(2)

internal suspend fun readerPageArtwork(page: ReaderEncodedPage, bounds: ChapterImageDecoder.Bounds, target: ChapterImagePolicy.Target, unpublished: AtomicReference<Bitmap?>): ChapterImageDecoder.ReaderPreview = overviewDecodes.withPermit {
    // The bitmap is stored in the caller's reference before the permit is released and the preview
    // is returned.
    ChapterImageDecoder.decodeOverview(page.bytes, bounds, target).also { preview -> unpublished.set(preview.bitmap) }
}
