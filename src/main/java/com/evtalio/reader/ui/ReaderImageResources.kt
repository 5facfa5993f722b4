/*
 * Shares one IO scope, a decode permit semaphore and a bitmap tile cache across reader images;
 * close frees a handle's preview and tiles, then closes the image in the background and returns
 * its permit.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal object ReaderImageResources {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Two concurrent permits when the heap limit is at least 192 MiB, otherwise one.
     */
    val permits = Semaphore(if (Runtime.getRuntime().maxMemory() >= 192 * 1024 * 1024) 2 else 1)
    // Tile bitmaps, bounded by their allocated byte size.
    val tiles = object : LruCache<String, Bitmap>(
        (minOf(24L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8).toInt())
            .coerceAtLeast(4 * 1024 * 1024)
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    fun close(handle: ReaderImageHandle?) {
        if (handle == null) return
        synchronized(handle) {
            // A second close of the same handle returns here, so its permit is released only once.
            if (!handle.released.compareAndSet(false, true)) return
            handle.stopPreview()
            if (handle.retainedTilePrefix == null) {
                tiles.snapshot().keys
                    .filter { it.startsWith("${handle.id}:") }
                    .forEach(tiles::remove)
            }
        }
        scope.launch {
            try {
                handle.image.closeAndWait()
            } finally {
                permits.release()
            }
        }
    }
}
