/*
 * Turns encoded chapter page bytes into bitmaps within the size limits of ChapterImagePolicy. It
 * serves bounds checks, small overview and preview images, one-shot full decodes and tiled
 * reading. Page sizes come from AvifDecoder for AVIF-branded data, under one shared monitor, and
 * otherwise from a bounds-only BitmapFactory pass. openReader picks a tile backend for a
 * ReaderImage: a whole WebP raster leased from a heap-sized budget shared by all images, a
 * BitmapRegionDecoder, or a fully decoded bitmap. ReaderImage serves tiles under its own lock, and
 * close may run on another thread, so whichever side holds the lock finishes the release.
 */
package com.evtalio.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.evtalio.reader.ChapterImagePolicy.ReaderPlan
import com.evtalio.reader.ChapterImagePolicy.ReaderQuality
import com.evtalio.reader.ChapterImagePolicy.ReaderTile
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.aomedia.avif.android.AvifDecoder

internal object ChapterImageDecoder {
    /**
     * Every AvifDecoder call in this object runs while holding this monitor, so only one AVIF
     * parse or decode runs at a time. inspect takes it around avifInfo, and decode and
     * decodeOverview take it around decodeAvif.
     */
    private val avifGate = Any()
    /**
     * One budget shared by every ReaderImage, sized by policy from the maximum heap.
     * retainNativeWebP takes leases from it, and they are closed on failure or when the owning
     * image is released.
     */
    private val nativeWebPRasters = ReaderRasterBudget(
        ChapterImagePolicy.nativeRasterBudget(Runtime.getRuntime().maxMemory()),
    )

    /**
     * mime is the platform's reported type, or "image/avif" from the AVIF path; an unreported type
     * matches none of the mime lists in openReader.
     */
    data class Bounds(val width: Int, val height: Int, val mime: String)

    /**
     * Backed by a region decoder, a fallback bitmap (a full decode or a leased WebP raster), or a
     * region decoder plus pending WebP bytes to promote later. Every read or change of these
     * mutable backend fields happens while holding gate.
     */
    class ReaderImage internal constructor(
        val bounds: Bounds,
        val plan: ReaderPlan,
        val encodedByteCount: Int,
        private val requestedWidth: Int,
        private var region: BitmapRegionDecoder?,
        private var fallbackBitmap: Bitmap?,
        private var nativeRasterLease: ReaderRasterBudget.Lease? = null,
        private var pendingNativeWebP: ByteArray? = null,
    ) : AutoCloseable {
        // Fixed at construction: true only for a full-decode fallback, so a native WebP raster,
        // including one promoted later, never counts as fallback for quality.
        private val fallback = fallbackBitmap != null && nativeRasterLease == null
        val quality: ReaderQuality get() = qualityFor(requestedWidth)
        // Written by close without the lock and read inside decodeTile; isReleased turns true only
        // after releaseLocked has freed the backend.
        @Volatile private var closed: Boolean = false
        @Volatile var isReleased: Boolean = false
            private set
        private val gate = ReentrantLock()

        val isClosed: Boolean
            get() = closed

        // Reads 0 once released, or when no native raster is held.
        val retainedNativeRasterBytes: Long
            get() = gate.withLock { nativeRasterLease?.bytes ?: 0L }

        // Same as the internal overload, with an active check that never aborts.
        @Throws(IOException::class)
        fun decodeTile(index: Int): Bitmap = decodeTile(index) {}

        // Checks closed, then the caller's active check, before any work, and checks active again
        // after promotion, because promotion can run a whole-page decode. The returned bitmap is
        // new and belongs to the caller. On any failure a partly built tile is recycled. An
        // OutOfMemoryError also closes this image and is rethrown as IOException.
        @Throws(IOException::class)
        internal fun decodeTile(index: Int, checkActive: () -> Unit): Bitmap = try { gate.withLock {
            var bitmap: Bitmap? = null
            try {
                if (closed) throw IOException("The reader image is closed. Open this page again.")
                checkActive()
                val tile = plan.tile(index)
                promoteNativeWebPLocked()
                checkActive()
                // Decodes all source columns of the tile's source rows at plan.sample. When the
                // sampled result is narrower or shorter than planned, completeSampledEdges fills
                // the gap from the last source column or row.
                bitmap = region?.let { codec ->
                    val decoded = codec.decodeRegion(
                        Rect(0, tile.sourceTop, bounds.width, tile.sourceBottom),
                        options(plan.sample),
                    ) ?: throw IOException("This reader tile could not be decoded.")
                    completeSampledEdges(codec, tile, decoded)
                } ?: run {
                    // The fallback bitmap stays whole for later tiles. Each tile is a copy of rows
                    // decodedTop to decodedBottom at the same width, so the caller may recycle it
                    // freely.
                    val source = fallbackBitmap
                        ?: throw IOException("This reader tile could not be decoded.")
                    Bitmap.createBitmap(plan.decodedWidth, tile.decodedHeight, Bitmap.Config.ARGB_8888).also {
                        Canvas(it).drawBitmap(
                            source,
                            Rect(0, tile.decodedTop, plan.decodedWidth, tile.decodedBottom),
                            Rect(0, 0, it.width, it.height),
                            null,
                        )
                    }
                }
                // A final guard on every tile, whichever backend produced it.
                if (bitmap.width > ChapterImagePolicy.MAX_READER_TILE_WIDTH || bitmap.height > ChapterImagePolicy.MAX_READER_TILE_HEIGHT || bitmap.width.toLong() * bitmap.height > ChapterImagePolicy.MAX_READER_TILE_PIXELS) {
                    throw IOException("The reader tile exceeds its memory limit.")
                }
                return bitmap
            } catch (error: Throwable) {
                bitmap?.recycle()
                if (error is OutOfMemoryError) {
                    // gate is reentrant, so close() on this thread gets the lock through tryLock
                    // and releases the backend at once.
                    close()
                    throw IOException("Not enough memory to decode this page. Close other pages and refresh.", error)
                }
                throw error
            } finally {
                // If another thread called close() during the decode, its tryLock failed, so the
                // release is done here while the lock is still held.
                if (closed) releaseLocked()
            }
        } } finally {
            // A close() that ran after the check above but before the unlock could not take the
            // lock, so the release is completed here once the lock is free.
            if (closed) close()
        }

        // Runs only while bytes are pending, which means the budget was busy at open. If the whole
        // raster can never fit the budget maximum, the bytes are dropped for good. For example, a
        // 1000 by 20000 plan needs 80,000,000 bytes. A busy budget keeps the bytes for the next
        // tile, and a failed decode drops them. On success the region decoder is replaced, and
        // later tiles take the fallback path.
        private fun promoteNativeWebPLocked() {
            val bytes = pendingNativeWebP ?: return
            if (
                plan.decodedWidth.toLong() * plan.decodedHeight * 4L >
                nativeWebPRasters.maximumBytes
            ) {
                pendingNativeWebP = null
                return
            }
            val attempt = retainNativeWebP(bytes, plan)
            if (!attempt.budgetBusy) pendingNativeWebP = null
            val raster = attempt.raster ?: return
            region?.recycle()
            region = null
            fallbackBitmap = raster.bitmap
            nativeRasterLease = raster.lease
        }

        // Returns the sampled tile itself when it already has the planned size. Otherwise it
        // returns a planned-size copy, and the sampled tile is recycled on that path. Dimensions
        // are validated by policy before either outcome.
        @Throws(IOException::class)
        private fun completeSampledEdges(
            codec: BitmapRegionDecoder,
            tile: ReaderTile,
            sampled: Bitmap,
        ): Bitmap {
            val dimensionsMatch = sampled.width == plan.decodedWidth &&
                sampled.height == tile.decodedHeight
            var output: Bitmap? = null
            try {
                if (!ChapterImagePolicy.regionRasterAllowed(plan, tile, sampled.width, sampled.height)) {
                    throw IOException("The platform returned unexpected reader tile dimensions.")
                }
                if (dimensionsMatch) return sampled
                output = Bitmap.createBitmap(
                    plan.decodedWidth,
                    tile.decodedHeight,
                    Bitmap.Config.ARGB_8888,
                )
                val canvas = Canvas(output)
                canvas.drawBitmap(sampled, 0f, 0f, null)
                // Right gap: the last source column over the tile's source rows, decoded at full
                // resolution and stretched across the missing columns. For example, 400 source
                // rows at sample 2 give a 1 by 400 strip drawn into a gap 200 rows tall.
                if (sampled.width < output.width) {
                    drawEdge(
                        codec,
                        canvas,
                        Rect(bounds.width - 1, tile.sourceTop, bounds.width, tile.sourceBottom),
                        Rect(sampled.width, 0, output.width, output.height),
                    )
                }
                // Bottom gap: the last source row of the tile, all columns, stretched over the
                // missing rows.
                if (sampled.height < output.height) {
                    drawEdge(
                        codec,
                        canvas,
                        Rect(0, tile.sourceBottom - 1, bounds.width, tile.sourceBottom),
                        Rect(0, sampled.height, output.width, output.height),
                    )
                }
                // Drawn whenever the copy path runs, so the bottom-right pixel is always the
                // source corner pixel even when only one edge was short.
                drawEdge(
                    codec,
                    canvas,
                    Rect(
                        bounds.width - 1,
                        tile.sourceBottom - 1,
                        bounds.width,
                        tile.sourceBottom,
                    ),
                    Rect(output.width - 1, output.height - 1, output.width, output.height),
                )
                // The sampled tile has been copied into the output and is no longer needed.
                sampled.recycle()
                return output
            } catch (error: Throwable) {
                output?.recycle()
                // The sampled tile is kept only when it failed validation at exactly the planned size.
                if (output != null || !dimensionsMatch) sampled.recycle()
                throw error
            }
        }

        @Throws(IOException::class)
        private fun drawEdge(
            codec: BitmapRegionDecoder,
            canvas: Canvas,
            source: Rect,
            destination: Rect,
        ) {
            // Checked before decoding, because edge strips are decoded at full resolution.
            if (!ChapterImagePolicy.edgeStripAllowed(source.width(), source.height())) {
                throw IOException("The reader edge exceeds its memory limit.")
            }
            // With sample 1 the strip must match the source rectangle exactly, which the check
            // below enforces.
            val strip = codec.decodeRegion(source, options(1))
                ?: throw IOException("The final reader edge could not be decoded.")
            try {
                if (strip.width != source.width() || strip.height != source.height()) {
                    throw IOException("The platform returned unexpected reader edge dimensions.")
                }
                // SRC replaces the destination pixels with the stretched edge strip.
                canvas.drawBitmap(
                    strip,
                    Rect(0, 0, strip.width, strip.height),
                    destination,
                    Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) },
                )
            } finally {
                strip.recycle()
            }
        }

        // inScaled is off, so no display-density scaling changes tile sizes.
        private fun options(sample: Int): BitmapFactory.Options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }

        // Passes the source width, decoded width, display width and the construction-time fallback
        // flag to the policy.
        fun qualityFor(displayWidthPx: Int): ReaderQuality =
            ChapterImagePolicy.quality(bounds.width, plan.decodedWidth, displayWidthPx, fallback)

        // Never blocks. The flag is set first so an in-flight decodeTile sees it in its finally
        // blocks and completes the release. Repeat calls recycle nothing twice, because
        // releaseLocked nulls each field.
        override fun close() {
            closed = true
            if (!gate.tryLock()) return
            try {
                releaseLocked()
            } finally {
                gate.unlock()
            }
        }

        /** Closes and waits for an in-flight tile. */
        fun closeAndWait() {
            // Unlike close, this blocks until any in-flight tile finishes, then releases.
            closed = true
            gate.withLock { releaseLocked() }
        }

        // Each field is nulled after recycling or closing, so a second call only sets isReleased
        // again.
        private fun releaseLocked() {
            region?.recycle()
            region = null
            fallbackBitmap?.recycle()
            fallbackBitmap = null
            nativeRasterLease?.close()
            nativeRasterLease = null
            pendingNativeWebP = null
            isReleased = true
        }
    }

    data class ReaderPreview(val bitmap: Bitmap, val bounds: Bounds)

    /**
     * Returns null instead of throwing for empty, oversized, unparsable or policy-rejected data,
     * and when the AVIF decoder is unavailable.
     */
    fun bounds(bytes: ByteArray): Bounds? = try {
        inspect(bytes)
    } catch (_: IOException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Uses the caller's bounds without inspecting the bytes. Its mime alone chooses the AVIF path.
     * Results outside the target size, or above a fixed allocation cap, are recycled and rejected
     * with an IOException.
     */
    fun decodeOverview(
        bytes: ByteArray,
        bounds: Bounds,
        target: ChapterImagePolicy.Target,
    ): ReaderPreview {
        val bitmap = if (bounds.mime == "image/avif") {
            // The AVIF path allocates exactly target.width by target.height, so only the
            // allocation cap can reject its result.
            synchronized(avifGate) { decodeAvif(bytes, target) }
        } else {
            val options = BitmapFactory.Options().apply {
                inSampleSize = target.sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: throw IOException("The source page could not be decoded.")
        }
        if (
            bitmap.width !in 1..target.width || bitmap.height !in 1..target.height ||
            bitmap.allocationByteCount > 8_000_000L
        ) {
            bitmap.recycle()
            throw IOException("The page exceeds the overview image limit.")
        }
        bitmap.prepareToDraw()
        return ReaderPreview(bitmap, bounds)
    }

    /**
     * WebP only. Returns null for AVIF-branded data, other formats, no preview target, a failed
     * decode or any limit breach. Data that inspect rejects still throws IOException. The byte cap
     * is the smaller of maximumBytes and the policy maximum, so callers can only lower it.
     */
    fun decodeReaderPreview(
        bytes: ByteArray,
        maximumBytes: Int = ChapterImagePolicy.MAX_READER_PREVIEW_BYTES,
    ): ReaderPreview? {
        // Checked before inspect, so AVIF data never reaches the AVIF parse under avifGate.
        if (ChapterImagePolicy.hasAvifBrand(bytes)) return null
        val bounds = inspect(bytes).takeIf { it.mime == "image/webp" } ?: return null
        val target = ChapterImagePolicy.readerPreviewTarget(bounds.width, bounds.height, maximumBytes)
            ?: return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = target.sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        return try {
            if (
                bitmap.width !in 1..target.width || bitmap.height !in 1..target.height ||
                bitmap.width > ChapterImagePolicy.MAX_READER_PREVIEW_WIDTH ||
                bitmap.height > ChapterImagePolicy.MAX_READER_PREVIEW_HEIGHT ||
                bitmap.width.toLong() * bitmap.height > ChapterImagePolicy.MAX_READER_PREVIEW_PIXELS ||
                bitmap.allocationByteCount > minOf(
                    maximumBytes,
                    ChapterImagePolicy.MAX_READER_PREVIEW_BYTES,
                )
            ) {
                bitmap.recycle()
                return null
            }
            bitmap.prepareToDraw()
            ReaderPreview(bitmap, bounds)
        } catch (error: Throwable) {
            bitmap.recycle()
            throw error
        }
    }

    /**
     * A full decode whose result is thrown away. IOException and IllegalArgumentException give
     * false, but an OutOfMemoryError propagates.
     */
    fun validate(bytes: ByteArray): Boolean = try {
        decode(bytes).recycle()
        true
    } catch (_: IOException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    @Throws(IOException::class)
    fun decode(bytes: ByteArray): Bitmap {
        if (!ChapterImagePolicy.encodedAllowed(bytes.size)) {
            throw IOException("The image is empty or exceeds the 20 MB limit.")
        }
        if (ChapterImagePolicy.hasAvifBrand(bytes)) return synchronized(avifGate) { decodeAvif(bytes) }

        val bounds = inspectOrdinary(bytes)
        val target = ChapterImagePolicy.readerTarget(bounds.width, bounds.height)
        val options = BitmapFactory.Options().apply {
            inSampleSize = target.sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IOException("The source page could not be decoded.")
        if (
            bitmap.width > ChapterImagePolicy.MAX_READER_WIDTH ||
            bitmap.width.toLong() * bitmap.height > ChapterImagePolicy.MAX_READER_PIXELS
        ) {
            bitmap.recycle()
            throw IOException("The decoded image exceeds the reader's memory limit.")
        }
        return bitmap
    }

    /** Opens a region decoder when available and a bounded display-sized fallback otherwise. */
    @Throws(IOException::class)
    fun openReader(bytes: ByteArray, displayWidthPx: Int): ReaderImage {
        // The backend is chosen in this order: a retained WebP raster, then a region decoder whose
        // size matches the header, then a full decode allowed by fallbackAllowed. A non-positive
        // width throws IllegalArgumentException, not IOException.
        require(displayWidthPx > 0) { "The displayed page width must be positive." }
        val bounds = inspect(bytes)
        // These formats are refused up front when fallbackAllowed rejects their size, before any
        // region decoder is tried.
        if (
            bounds.mime in setOf("image/avif", "image/heif", "image/heic") &&
            !ChapterImagePolicy.fallbackAllowed(bounds.width, bounds.height)
        ) {
            throw IOException("This image format exceeds the safe platform decoder source limit.")
        }
        val plan = ChapterImagePolicy.readerPlan(bounds.width, bounds.height, displayWidthPx)
        // Only multi-tile WebP pages whose whole decoded raster fits the budget maximum are tried.
        // The attempt yields a raster, a busy flag, or neither.
        val nativeWebP = if (
            bounds.mime == "image/webp" &&
            plan.tileCount > 1 &&
            plan.decodedWidth.toLong() * plan.decodedHeight * 4L <= nativeWebPRasters.maximumBytes
        ) {
            retainNativeWebP(bytes, plan)
        } else {
            null
        }
        // On success the new image owns both the raster and the lease. The committed flag makes
        // the finally block free them only if construction throws.
        nativeWebP?.raster?.let { raster ->
            var committed = false
            try {
                val image = ReaderImage(
                    bounds,
                    plan,
                    bytes.size,
                    displayWidthPx,
                    region = null,
                    fallbackBitmap = raster.bitmap,
                    nativeRasterLease = raster.lease,
                )
                committed = true
                return image
            } finally {
                if (!committed) {
                    raster.bitmap.recycle()
                    raster.lease.close()
                }
            }
        }
        // Any other mime, including an empty one, skips region decoding and goes to the full
        // fallback.
        val regionImagePreferred = bounds.mime in setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/avif",
            "image/heif",
            "image/heic",
        )
        if (regionImagePreferred) {
            var regionDecoder: BitmapRegionDecoder? = null
            try {
                val created = BitmapRegionDecoder.newInstance(bytes, 0, bytes.size, false)
                regionDecoder = created
                // If the decoder reports a size that differs from the header, it is recycled below
                // and the full fallback is used.
                if (created.width == bounds.width && created.height == bounds.height) {
                    // When the raster budget was busy, keep the encoded bytes so a later tile
                    // can retry retaining the native WebP raster.
                    val backend = ReaderImage(
                        bounds,
                        ChapterImagePolicy.readerPlan(bounds.width, bounds.height, displayWidthPx),
                        bytes.size,
                        displayWidthPx,
                        created,
                        null,
                        pendingNativeWebP =
                            bytes.takeIf { nativeWebP?.budgetBusy == true },
                    )
                    // Ownership moved to backend; its close()/closeAndWait() must recycle it.
                    return backend
                }
            } catch (_: IOException) {
                // Decoder construction can touch unsupported explicitly listed input; shared
                // cleanup below recycles the partial object before any conservative fallback.
            } catch (error: OutOfMemoryError) {
                // Running out of memory while building the decoder gives an IOException; no
                // fallback is tried.
                regionDecoder?.recycle()
                throw IOException(
                    "Not enough memory to open this page. Close other pages and refresh.",
                    error,
                )
            }
            // Reached after a size mismatch or an IOException, so the decoder is recycled before
            // the fallback.
            regionDecoder?.recycle()
        }

        if (!ChapterImagePolicy.fallbackAllowed(bounds.width, bounds.height)) {
            throw IOException(
                "This page format exceeds the safe full-image fallback limit. Use the source reader or a smaller page.",
            )
        }
        // decode can also throw IOException for its own policy limits; only OutOfMemoryError is
        // rewrapped here.
        val full = try {
            decode(bytes)
        } catch (error: OutOfMemoryError) {
            throw IOException(
                "Not enough memory to open this page. Close other pages and refresh.",
                error,
            )
        }
        return try {
            // The target's size is replaced with the real decoded size, so plan rows index into
            // the bitmap that exists.
            val fallbackPlan = ChapterImagePolicy.fallbackPlan(
                bounds.width,
                bounds.height,
                ChapterImagePolicy.readerTarget(bounds.width, bounds.height)
                    .copy(width = full.width, height = full.height),
            )
            ReaderImage(
                bounds = bounds,
                plan = fallbackPlan,
                encodedByteCount = bytes.size,
                requestedWidth = displayWidthPx,
                region = null,
                fallbackBitmap = full,
            )
        } catch (error: Throwable) {
            // Keeps the full bitmap from being left unrecycled when plan or construction throws.
            full.recycle()
            throw error
        }
    }

    /**
     * Checks the encoded size first. AVIF-branded data is then parsed from a fresh direct buffer
     * under avifGate, and other data takes the bounds-only path.
     */
    private fun inspect(bytes: ByteArray): Bounds {
        if (!ChapterImagePolicy.encodedAllowed(bytes.size)) {
            throw IOException("The image is empty or exceeds the 20 MB limit.")
        }
        if (ChapterImagePolicy.hasAvifBrand(bytes)) {
            synchronized(avifGate) {
                val metadata = avifInfo(direct(bytes), bytes.size)
                return Bounds(metadata.width, metadata.height, "image/avif")
            }
        }
        return inspectOrdinary(bytes)
    }

    /**
     * inJustDecodeBounds allocates no pixels, and the null return is ignored. On an error
     * BitmapFactory reports -1 dimensions, so validity rests on dimensionsAllowed.
     */
    @Throws(IOException::class)
    private fun inspectOrdinary(bytes: ByteArray): Bounds {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (!ChapterImagePolicy.dimensionsAllowed(options.outWidth, options.outHeight)) {
            throw IOException("The image is invalid, unsupported, or exceeds the dimension limit.")
        }
        return Bounds(options.outWidth, options.outHeight, options.outMimeType.orEmpty())
    }

    /**
     * Must run under avifGate. A LinkageError from the native decoder, a failed parse, or
     * disallowed dimensions all become IOException.
     */
    @Throws(IOException::class)
    private fun avifInfo(input: ByteBuffer, length: Int): AvifDecoder.Info {
        val info = AvifDecoder.Info()
        val parsed = try {
            AvifDecoder.getInfo(input, length, info)
        } catch (error: LinkageError) {
            throw IOException(
                "The offline AVIF decoder is unavailable on this device.",
                error,
            )
        }
        if (!parsed || !ChapterImagePolicy.dimensionsAllowed(info.width, info.height)) {
            throw IOException("The AVIF page is invalid, unsupported, or exceeds the dimension limit.")
        }
        return info
    }

    /**
     * Must run under avifGate. It decodes into a bitmap allocated at the overview or reader target
     * size, and recycles that bitmap on every failure, including an unavailable decoder.
     */
    @Throws(IOException::class)
    private fun decodeAvif(
        bytes: ByteArray,
        overviewTarget: ChapterImagePolicy.Target? = null,
    ): Bitmap {
        val input = direct(bytes)
        val metadata = avifInfo(input, bytes.size)
        if (!ChapterImagePolicy.fallbackAllowed(metadata.width, metadata.height)) {
            throw IOException("The AVIF source exceeds the safe decoder memory limit.")
        }
        // An overview target takes precedence; otherwise the reader target is used.
        val target = overviewTarget ?: ChapterImagePolicy.readerTarget(metadata.width, metadata.height)
        val bitmap = Bitmap.createBitmap(target.width, target.height, Bitmap.Config.ARGB_8888)
        var ownershipTransferred = false
        try {
            // Rewinds the buffer so decode reads from the start, whatever avifInfo left in it.
            input.position(0)
            val decoded = try {
                AvifDecoder.decode(input, bytes.size, bitmap, 2)
            } catch (error: LinkageError) {
                throw IOException(
                    "The offline AVIF decoder is unavailable on this device.",
                    error,
                )
            }
            if (!decoded) throw IOException("The AVIF source page could not be decoded.")
            ownershipTransferred = true
            return bitmap
        } finally {
            if (!ownershipTransferred) bitmap.recycle()
        }
    }

    /**
     * Needs 4 bytes per ARGB_8888 pixel; for example, a 1080 by 15000 plan needs 64,800,000 bytes.
     * A refused lease reports a busy budget. A failed decode or a mismatched result closes the
     * lease and reports neither a raster nor busy. On success the caller owns both the bitmap and
     * the lease.
     */
    private fun retainNativeWebP(
        bytes: ByteArray,
        plan: ReaderPlan,
    ): NativeRasterAttempt {
        val bytesNeeded = plan.decodedWidth.toLong() * plan.decodedHeight * 4L
        val lease = nativeWebPRasters.tryAcquire(bytesNeeded)
            ?: return NativeRasterAttempt(budgetBusy = true)
        var committed = false
        try {
            val options = BitmapFactory.Options().apply {
                inSampleSize = plan.sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            }
            val decoded = try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            } catch (_: OutOfMemoryError) {
                null
            } catch (_: IllegalArgumentException) {
                null
            } ?: return NativeRasterAttempt()
            return if (
                decoded.width == plan.decodedWidth &&
                decoded.height == plan.decodedHeight &&
                decoded.config == Bitmap.Config.ARGB_8888 &&
                decoded.allocationByteCount <= lease.bytes
            ) {
                committed = true
                NativeRasterAttempt(RetainedRaster(decoded, lease))
            } else {
                decoded.recycle()
                NativeRasterAttempt()
            }
        } finally {
            if (!committed) lease.close()
        }
    }

    /**
     * put advances the position, so it is reset to 0 and the limit set to the data length before
     * the buffer is read.
     */
    private fun direct(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); position(0); limit(bytes.size) }

    private data class RetainedRaster(
        val bitmap: Bitmap,
        val lease: ReaderRasterBudget.Lease,
    )

    /**
     * budgetBusy is set only when no lease could be taken, and it tells openReader to keep the
     * bytes for a later retry.
     */
    private data class NativeRasterAttempt(
        val raster: RetainedRaster? = null,
        val budgetBusy: Boolean = false,
    )
}
