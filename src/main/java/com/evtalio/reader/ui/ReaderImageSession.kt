/*
 * Keeps one reader's image memory: encoded page bytes in a bounded store, optionally backed by
 * chapter files on disk, a small cache of decoded WebP previews, and tile cache entries grouped
 * under a session-unique prefix. Pages are loaded by url and generation, and isCurrent confirms
 * that a page still matches and the session is open before any result is published. preview,
 * prefetch and preloadChapter run on the caller's coroutine and move decoding to
 * Dispatchers.Default. close, withOpenTileCache and preview publication all lock tileGate, so none
 * of them overlaps teardown. The composable ties one session to ownerScope and referer and closes
 * it when disposed.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.evtalio.reader.ChapterImageDecoder
import com.evtalio.reader.ChapterImagePolicy
import com.evtalio.reader.source.SourceException
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Owns one reader's page memory and decoded tiles.
 */
internal class ReaderImageSession(
    maximumBytes: Int = encodedPageBudget(Runtime.getRuntime().maxMemory()),
    cacheDir: File? = null,
    loader: suspend (String) -> ByteArray,
) : AutoCloseable {
    /**
     * Null when no cacheDir is given, and then preloadChapter returns at once.
     */
    private val chapterFiles = cacheDir?.let(::ReaderChapterPageFiles)
    private val store = ReaderEncodedPageStore(
        maximumBytes = maximumBytes,
        // One page of read-ahead on heaps below 192 MiB, two otherwise.
        maximumConcurrentLoads = if (Runtime.getRuntime().maxMemory() < 192L * 1024 * 1024) 1 else 2,
        chapterFile = chapterFiles,
        loader = loader,
    )
    private val closed = AtomicBoolean(false)
    /**
     * Shared lock that makes the closed check and the work that follows atomic with respect to
     * close.
     */
    private val tileGate = Any()
    /**
     * Allows one preview decode at a time; because it uses tryLock, other callers get null instead
     * of waiting.
     */
    private val previewGate = Mutex()
    private val previews = ReaderPagePreviewCache<ReaderPagePreview>(
        previewBudget(Runtime.getRuntime().maxMemory()),
    )
    /**
     * Unique for each session in the process, so clearReaderSessionTiles(id) removes only this
     * session's tiles.
     */
    private val id = "reader-session-${sequence.incrementAndGet()}:"

    val isClosed: Boolean get() = closed.get()
    val cachedEncodedBytes: Int get() = store.cachedByteCount
    val cachedEncodedPages: Int get() = store.cachedEntryCount
    val cachedPreviewBytes: Int get() = previews.cachedByteCount
    val cachedPreviewPages: Int get() = previews.cachedEntryCount

    suspend fun load(url: String, generation: Int) = store.load(url, generation)

    fun isCurrent(url: String, generation: Int, page: ReaderEncodedPage): Boolean =
        !closed.get() && store.isCurrent(url, generation, page)

    suspend fun preview(
        url: String,
        generation: Int,
        page: ReaderEncodedPage,
    ): ReaderPagePreview? {
        coroutineContext.ensureActive()
        if (!isCurrent(url, generation, page)) return null
        // A cache hit is returned without taking the preview lock.
        previews.get(page.version)?.let { return it }
        if (!previewGate.tryLock()) return null
        // Holds the decoded bitmap until the cache owns it, so the finally block recycles it on
        // any early return or failure.
        val decoded = AtomicReference<Bitmap?>(null)
        try {
            coroutineContext.ensureActive()
            if (!isCurrent(url, generation, page)) return null
            // Checked again because another caller may have cached this version while this one
            // waited for the lock.
            previews.get(page.version)?.let { return it }
            val maximum = minOf(previews.maximumBytes, ChapterImagePolicy.MAX_READER_PREVIEW_BYTES)
            try {
                val target = withContext(Dispatchers.Default) {
                    // AVIF and non-WebP pages produce a null target, so no preview is made for
                    // them.
                    if (ChapterImagePolicy.hasAvifBrand(page.bytes)) return@withContext null
                    val bounds = ChapterImageDecoder.bounds(page.bytes)
                        ?.takeIf { it.mime == "image/webp" }
                        ?: return@withContext null
                    ChapterImagePolicy.readerPreviewTarget(bounds.width, bounds.height, maximum)
                } ?: return null
                // Reserves the ARGB size before decoding; for example, a 540x960 target reserves
                // 540*960*4 = 2,073,600 bytes, and a refused reservation skips the decode.
                if (!isCurrent(url, generation, page) || !previews.reserve(target.width * target.height * 4)) {
                    return null
                }
                val image = withContext(Dispatchers.Default) {
                    ChapterImageDecoder.decodeReaderPreview(page.bytes, maximum)?.also { decoded.set(it.bitmap) }
                } ?: return null
                coroutineContext.ensureActive()
                val preview = ReaderPagePreview(image.bitmap, image.bounds)
                // Publishing under tileGate stops close from running between the currency check
                // and the put.
                synchronized(tileGate) {
                    if (!isCurrent(url, generation, page) || !previews.put(
                            version = page.version,
                            value = preview,
                            bytes = image.bitmap.allocationByteCount,
                        )
                    ) return null
                    // The cache now owns the bitmap, so the finally block must not recycle it.
                    decoded.set(null)
                }
                return preview
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                return null
            } catch (_: OutOfMemoryError) {
                return null
            }
        } finally {
            decoded.getAndSet(null)?.recycle()
            // Reached only after tryLock has succeeded, because the try block starts after it.
            previewGate.unlock()
        }
    }

    /** Preloads from the start page to the end, then backwards from just before it. */
    suspend fun preloadChapter(
        pages: List<String>,
        start: Int,
        generationAt: (Int) -> Int,
    ) {
        if (pages.isEmpty() || chapterFiles == null) return
        val origin = start.coerceIn(pages.indices)
        for (offset in pages.indices) {
            coroutineContext.ensureActive()
            if (closed.get() || !chapterFiles.canPreload) return
            // With 5 pages and start 2, offsets 0 to 2 give pages 2, 3 and 4 (size - origin = 3),
            // and offsets 3 and 4 give 4-3=1 and 4-4=0.
            val index = if (offset < pages.size - origin) {
                origin + offset
            } else {
                pages.lastIndex - offset
            }
            val url = pages[index]
            // Only http and https pages are preloaded; other sources are skipped.
            if (!url.startsWith("https://") && !url.startsWith("http://")) continue
            val generation = generationAt(index)
            if (store.retainedOnDisk(url, generation)) continue
            try {
                store.load(url, generation, false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: SourceException) {
                // A missing page, a gone page, an invalid image or an oversized file skips that
                // page; any other source failure stops preloading.
                if (failure.statusCode != 404 && failure.statusCode != 410 &&
                    failure.failureKind != "invalid_image" &&
                    failure.failureKind != "file_too_large"
                ) return
            } catch (_: Exception) {
                return
            } catch (_: OutOfMemoryError) {
                return
            }
            // Gives other coroutines a turn between page loads.
            yield()
        }
    }

    suspend fun prefetch(
        pages: List<String>,
        currentPage: Int,
        generations: Map<Int, Int>,
        onBounds: (index: Int, width: Int, height: Int) -> Unit,
    ) {
        // Loads the next page first, then the previous one.
        listOf(currentPage + 1, currentPage - 1).forEach { index ->
            coroutineContext.ensureActive()
            if (closed.get() || index < 0 || index >= pages.size) return@forEach
            val url = pages[index]
            // A page with no recorded generation is treated as generation 0.
            val generation = generations[index] ?: 0
            try {
                val page = load(url, generation)
                val bounds = withContext(Dispatchers.Default) {
                    ChapterImageDecoder.bounds(page.bytes)
                } ?: return@forEach
                // onBounds runs on the main thread, and only when the loaded page is still
                // current.
                withContext(Dispatchers.Main.immediate) {
                    if (!closed.get() && store.isCurrent(url, generation, page)) {
                        onBounds(index, bounds.width, bounds.height)
                    }
                }
                // Only the next page gets a preview, and only when it is WebP.
                if (index == currentPage + 1 && bounds.mime == "image/webp") {
                    preview(url, generation, page)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Neighbor prefetch is best effort.
            } catch (_: OutOfMemoryError) {
                // Allocation failures are ignored the same way.
            }
        }
    }

    /**
     * The key changes whenever the page version or the decode plan's width, sample or tile height
     * changes, so tiles from an old plan are not reused.
     */
    fun tilePrefix(
        page: ReaderEncodedPage,
        image: ChapterImageDecoder.ReaderImage,
    ): String =
        buildString {
            append(id)
            append(page.version)
            append(':')
            append(image.plan.decodedWidth)
            append(':')
            append(image.plan.sample)
            append(':')
            append(image.plan.tileHeight)
        }

    /**
     * Once the session is closed, the action is skipped without any signal to the caller.
     */
    fun withOpenTileCache(action: () -> Unit) = synchronized(tileGate) {
        if (!closed.get()) action()
    }

    override fun close() = synchronized(tileGate) {
        // compareAndSet makes a repeated close do nothing.
        if (closed.compareAndSet(false, true)) {
            store.close()
            previews.close()
            clearReaderSessionTiles(id)
        }
    }

    companion object {
        private val sequence = AtomicLong()
        private const val PREVIEW_BUDGET_LIMIT = 2 * 1024 * 1024

        /**
         * A sixteenth of the heap, clamped to 2–16 MiB: 128 MiB gives 8 MiB, 512 MiB is capped at
         * 16 MiB, and 16 MiB is raised to 2 MiB.
         */
        fun encodedPageBudget(heapBytes: Long): Int = (minOf(
            16 * 1024 * 1024L,
            heapBytes / 16,
        ).coerceAtLeast(2 * 1024 * 1024L)).toInt()

        /**
         * A 128th of the heap, capped at 2 MiB and at least 1 byte: 128 MiB gives 1 MiB, and 256
         * MiB or more gives 2 MiB.
         */
        fun previewBudget(heapBytes: Long): Int = (minOf(
            PREVIEW_BUDGET_LIMIT.toLong(),
            heapBytes / 128,
        ).coerceAtLeast(1L)).toInt()
    }
}

@Composable
internal fun rememberReaderImageSession(
    ownerScope: String,
    referer: String,
): ReaderImageSession {
    val appContext = LocalContext.current.applicationContext
    // A new session is built when ownerScope or referer changes, and it captures the application
    // context rather than the composition's context.
    val session = remember(ownerScope, referer) {
        ReaderImageSession(cacheDir = appContext.cacheDir) { sourcePath ->
            readReaderPageBytes(appContext, sourcePath, referer)
        }
    }
    // Keyed on the session, so a replaced session, or one that leaves composition, is closed.
    DisposableEffect(session) {
        onDispose { session.close() }
    }
    return session
}
