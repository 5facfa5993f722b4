/*
 * Compose helpers for reader page images. A page's bytes come from the session or from
 * readReaderPageBytes (disk, assets or network) and are decoded under ReaderImageResources.permits
 * into a ReaderImageHandle that is published into State. Tiles of a published handle are decoded
 * lazily per index and cached in ReaderImageResources.tiles under the handle's tile prefix or its
 * id. Each decoded handle or bitmap sits in an AtomicReference until it is published, and the
 * finally blocks close or recycle whatever was not handed over. A DisposableEffect closes every
 * handle that is replaced or leaves composition.
 */
package com.evtalio.reader.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.evtalio.reader.ChapterImageDecoder
import com.evtalio.reader.ChapterImagePolicy
import com.evtalio.reader.source.SourceEngine
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads a reader page while it is visible and decodes it under the reader-wide permits. */
@Composable
internal fun rememberReaderPageImage(
    url: String,
    referer: String,
    generation: Int,
    visible: Boolean,
    displayWidthPx: Int,
    session: ReaderImageSession? = null,
): State<ReaderPageImage> {
    // The application context is what the IO load captures, so the lambda holds no reference to
    // the composing Activity.
    val context = LocalContext.current.applicationContext
    // A new url, referer or session discards the whole state and starts from the initial value,
    // while generation, visibility or width changes only restart the producer and keep the current
    // value.
    val image = key(url, referer, session) {
        produceState(
            initialValue = ReaderPageImage(null, url.isNotBlank()),
            key1 = generation, key2 = visible, key3 = displayWidthPx,
        ) {
            if (url.isBlank()) {
                value = ReaderPageImage()
                return@produceState
            }
            // Hiding the page keeps the handle reference and preview in the value and only clears
            // loading, so the next visible run goes through the reload check below.
            if (!visible) {
                // Release the decoded image while the page is off screen.
                ReaderImageResources.close(value.handle)
                value = value.copy(loading = false)
                return@produceState
            }
            // Example of the width test: with decodedWidth 1080, bounds.width 1600 and
            // displayWidthPx 1440, the minimum is 1440 and 1080 < 1440 forces a reload, but at
            // displayWidthPx 1080 the handle is kept.
            val currentHandle = value.handle
            // Reload unless the current handle still belongs to this session, page and generation and is
            // either wide enough for the display or already a fallback image.
            if (session != null && session.isClosed ||
                currentHandle == null || currentHandle.tileOwner !== session || currentHandle.released == null ||
                currentHandle.released.get() || value.generation != generation ||
                currentHandle.url != url || currentHandle.referer != referer ||
                !currentHandle.image.quality.fallback &&
                currentHandle.image.plan.decodedWidth < minOf(
                    currentHandle.image.bounds.width,
                    displayWidthPx,
                )
            ) {
                // The old handle is closed but stays in the loading and error states together with
                // its preview, so only a successful load replaces it.
                val oldHandle = value.handle
                val oldPreview = value.preview
                ReaderImageResources.close(oldHandle)
                value = ReaderPageImage(oldHandle, loading = true, generation = generation, preview = oldPreview)
                val acquired = AtomicReference<ReaderImageHandle?>()
                // Holds a decoded handle until it is published; whatever is left is closed in the finally block.
                val previewAllowed = AtomicBoolean(true)
                // A mutable holder lets the load lambda store the preview job and lets the
                // handle's stopPreview lambda cancel it later.
                val previewJob = Ref.ObjectRef<Job>()
                var published = false
                try {
                    // load returns the encoded page and open decodes a ReaderEncodedPage into a
                    // handle; both run on the IO dispatcher.
                    val (handle, page) = withContext(Dispatchers.IO) {
                        loadBeforeReaderPermit(
                            ReaderImageResources.permits,
                            load = {
                                val page = session?.load(url, generation)
                                    ?: ReaderEncodedPage(readReaderPageBytes(context, url, referer), 0L, 0L)
                                if (session != null && !session.isCurrent(url, generation, page)) {
                                    // Thrown as a cancellation so the catch below rethrows it and
                                    // no error message is shown for a page that simply went stale.
                                    throw CancellationException("The reader page changed.")
                                }
                                // Only a page without a previous handle gets a preview, so a full image is never
                                // replaced by a blurry one.
                                if (currentHandle == null && session != null) {
                                    // Launched in the producer's scope, so the preview decodes
                                    // alongside the full image and is cancelled together with the
                                    // producer.
                                    previewJob.element = this@produceState.launch(Dispatchers.IO) {
                                        val decodedPreview = try {
                                            session.preview(url, generation, page)
                                        } catch (error: CancellationException) {
                                            throw error
                                        } catch (error: Exception) {
                                            // A preview is optional, so decode failures, including
                                            // running out of memory, just skip it.
                                            null
                                        } catch (error: OutOfMemoryError) {
                                            null
                                        }
                                        if (decodedPreview == null) return@launch
                                        // The state is written on the main thread, and
                                        // ensureActive drops the preview if the producer was
                                        // cancelled in the meantime.
                                        withContext(Dispatchers.Main.immediate) {
                                            ensureActive()
                                            // Show the preview only while the page is still current and has not failed.
                                            if (previewAllowed.get() && session.isCurrent(url, generation, page) &&
                                                value.generation == generation && value.error.isBlank()
                                            ) {
                                                value = value.copy(preview = decodedPreview)
                                            }
                                        }
                                    }
                                }
                                page
                            },
                            open = {
                                decodeReaderPage(
                                    session, url, generation, displayWidthPx, referer, previewAllowed,
                                    previewJob, acquired, it,
                                )
                            },
                        )
                    }
                    // If the producer was cancelled during IO, the handle is still held in
                    // acquired and gets closed by the finally block.
                    ensureActive()
                    if (session != null && !session.isCurrent(url, generation, page)) {
                        throw CancellationException("The reader page changed.")
                    }
                    // Keeps any preview that arrived while the full image was decoding.
                    value = ReaderPageImage(handle, generation = generation, preview = value.preview)
                    // Clearing acquired hands ownership to the state, so the finally block does
                    // not close the published handle.
                    acquired.set(null)
                    published = true
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    value = ReaderPageImage(
                        oldHandle,
                        error = error.message ?: "Could not load this page.",
                        generation = generation,
                        preview = value.preview,
                    )
                } catch (error: OutOfMemoryError) {
                    value = ReaderPageImage(
                        oldHandle,
                        error = "Not enough memory to load this page. Close other apps and retry.",
                        generation = generation,
                        preview = value.preview,
                    )
                } finally {
                    // On any failure or cancellation the preview is stopped so it cannot appear
                    // over an error or a stale page.
                    if (!published) {
                        previewAllowed.set(false)
                        previewJob.element?.cancel()
                    }
                    ReaderImageResources.close(acquired.getAndSet(null))
                }
            }
        }
    }
    val handle = image.value.handle
    // Keyed on the handle, so every replaced handle is closed once, and an error state that keeps
    // oldHandle leaves the effect untouched.
    DisposableEffect(handle) {
        onDispose { ReaderImageResources.close(handle) }
    }
    return image
}

/** Opens the loaded page for tiled drawing; the handle is held in [acquired] until it is published. */
private fun decodeReaderPage(
    session: ReaderImageSession?,
    url: String,
    generation: Int,
    displayWidthPx: Int,
    referer: String,
    previewAllowed: AtomicBoolean,
    previewJob: Ref.ObjectRef<Job>,
    acquired: AtomicReference<ReaderImageHandle?>,
    page: ReaderEncodedPage,
): Pair<ReaderImageHandle, ReaderEncodedPage> {
    // The image is opened for the current display width, which later becomes plan.decodedWidth in
    // the reload check.
    val image = ChapterImageDecoder.openReader(page.bytes, displayWidthPx)
    val handle = ReaderImageHandle(
        image, generation, url, referer,
        retainedTilePrefix = session?.tilePrefix(page, image),
        tileOwner = session,
        stopPreview = { previewAllowed.set(false); previewJob.element?.cancel() },
    )
    // Stored before returning, so a cancellation before publishing still lets the caller's finally
    // block close it.
    acquired.set(handle)
    return handle to page
}

/** Loads one tile of a page image, reusing the shared tile cache when possible. */
@Composable
internal fun rememberReaderTile(handle: ReaderImageHandle, index: Int): State<ReaderTileImage> {
    val tilePrefix = handle.retainedTilePrefix
    // Example: prefix "s1/p3" and index 2 give "s1/p3:2"; with no prefix and handle id 42 the key
    // is "42:2".
    val key = "${tilePrefix ?: handle.id.toString()}:$index"
    val state = produceState(
        initialValue = ReaderTileImage(ReaderImageResources.tiles[key]),
        key1 = key, key2 = handle.id,
    ) {
        // The cache is read again on each restart, so a tile cached by another composable is
        // reused without decoding.
        value = ReaderTileImage(ReaderImageResources.tiles[key])
        if (value.bitmap != null) return@produceState
        // Holds the decoded bitmap until it is published; an unpublished one is recycled below.
        val decoded = AtomicReference<Bitmap?>()
        try {
            val bitmap = withContext(Dispatchers.IO) {
                // The IO coroutine's ensureActive is passed in so decodeTile can stop early once
                // the tile leaves composition.
                prepareReaderTile(handle.image, index) { coroutineContext.ensureActive() }
                    .also { decoded.set(it) }
            }
            ensureActive()
            // Synchronized on the handle so a release cannot race the cache insert.
            synchronized(handle) {
                // For a released handle the cache insert is skipped, but the bitmap is still
                // published to this tile's state.
                if (handle.released.get()) return@synchronized
                val owner = handle.tileOwner
                if (owner == null) {
                    ReaderImageResources.tiles.put(key, bitmap)
                } else owner.withOpenTileCache {
                    ReaderImageResources.tiles.put(key, bitmap)
                }
            }
            value = ReaderTileImage(bitmap)
            decoded.set(null)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Out-of-memory is not caught here because prepareReaderTile turns it into an
            // IOException.
            value = ReaderTileImage(error = error.message ?: "Could not load this page section.")
        } finally {
            // Non-null only when the bitmap was never published, in which case it is recycled.
            decoded.getAndSet(null)?.recycle()
        }
    }
    return state
}

/**
 * Decodes one tile and calls prepareToDraw, checking for cancellation between steps; out-of-memory
 * becomes an IOException so callers catching Exception can show it, and any throw, including a
 * cancellation from checkActive, recycles the partly prepared bitmap.
 */
internal fun prepareReaderTile(
    image: ChapterImageDecoder.ReaderImage,
    index: Int,
    checkActive: () -> Unit,
): Bitmap {
    var bitmap: Bitmap? = null
    try {
        try {
            checkActive()
            bitmap = image.decodeTile(index, checkActive)
            checkActive()
            bitmap.prepareToDraw()
            checkActive()
            return bitmap
        } catch (error: OutOfMemoryError) {
            throw IOException(
                "Not enough memory to prepare this page section. Close other apps and retry.",
                error,
            )
        }
    } catch (error: Throwable) {
        // The tile was never handed out, so it is recycled here.
        bitmap?.recycle()
        throw error
    }
}

/**
 * Reads the whole file into one array and treats a size change during the read as an error.
 */
private fun readReaderFile(file: File): ByteArray {
    val size = file.length()
    // Accepts 1 byte up to the 20 MiB limit, so toInt below cannot overflow and an empty file is rejected.
    if (size !in 1L..ChapterImagePolicy.MAX_ENCODED_BYTES) {
        throw IOException("The page file is empty or exceeds the 20 MB limit.")
    }
    val bytes = ByteArray(size.toInt())
    file.inputStream().use { input ->
        var offset = 0
        while (offset < bytes.size) {
            // read may return fewer bytes than requested, so the loop continues until the array is
            // full.
            val read = input.read(bytes, offset, bytes.size - offset)
            // End of stream before the array is full means the file became shorter than its
            // length.
            if (read < 0) throw IOException("The page file changed while loading. Retry this page.")
            offset += read
        }
        // A byte left over means the file grew after length was taken: for example, length 1000
        // followed by a 1001st readable byte.
        if (input.read() >= 0) throw IOException("The page file changed while loading. Retry this page.")
    }
    return bytes
}

internal suspend fun readReaderPageBytes(
    context: Context,
    url: String,
    referer: String,
): ByteArray = when {
    // Local paths and file:// URLs are read from disk, asset:// URLs from the app assets.
    url.startsWith("/") -> readReaderFile(File(url))
    url.startsWith("file://") -> readReaderFile(File(Uri.parse(url).path!!))
    // Asset bytes are read in full and only then checked against the limit, since no length is
    // taken first.
    url.startsWith("asset://") -> context.assets.open(
        url.removePrefix("asset://")
    ).use { input ->
        input.readBytes().also {
            if (it.isEmpty() || it.size > ChapterImagePolicy.MAX_ENCODED_BYTES) {
                throw IOException("The page is empty or exceeds the 20 MB limit.")
            }
        }
    }
    else -> SourceEngine(context).fetchReaderImage(url, referer)
}

/**
 * Removes every cached tile whose key starts with prefix, e.g. "s1/" removes "s1/p3:2"; keys built
 * from a handle id are not matched by a session prefix.
 */
fun clearReaderSessionTiles(prefix: String) {
    // Keys are taken from snapshot() before any removal begins.
    ReaderImageResources.tiles.snapshot().keys
        .filter { it.startsWith(prefix) }
        .forEach { key ->
            ReaderImageResources.tiles.remove(key)
        }
}

/**
 * Exposes ReaderImageResources.close to callers that hold a handle outside this file.
 */
internal fun closeReaderPageImage(handle: ReaderImageHandle) {
    ReaderImageResources.close(handle)
}
