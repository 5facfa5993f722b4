/*
 * Holds the size limits and sampling arithmetic used to decide whether an untrusted chapter page
 * image may be decoded, and at what power-of-two sample. Callers gate a page with
 * dimensionsAllowed or encodedAllowed, then choose a sample through readerTarget, overviewTarget,
 * readerPreviewTarget or readerPlan. readerPlan and fallbackPlan both end in plan, whose
 * ReaderPlan splits the decoded height into tiles that map back to source rows. hasAvifBrand reads
 * only ISO-BMFF box headers to spot an AVIF file type. No member keeps mutable state, so the
 * checks can be called in any order.
 */
package com.evtalio.reader

/** Security and memory limits for untrusted chapter page images. */
object ChapterImagePolicy {
    const val MAX_WIDTH = 50_000
    const val MAX_HEIGHT = 100_000
    /**
     * The pixel product is compared as a Long because 50_000 by 100_000 would overflow Int.
     */
    const val MAX_SOURCE_PIXELS = 120_000_000L
    const val MAX_ENCODED_BYTES = 20 * 1024 * 1024

    const val MAX_READER_WIDTH = 1_600
    const val MAX_READER_PIXELS = 4_000_000L
    const val MAX_READER_TILE_WIDTH = 4_096
    const val MAX_READER_TILE_HEIGHT = 768
    const val MAX_READER_TILE_PIXELS = 2_000_000L
    const val MAX_READER_EDGE_PIXELS = 100_000L
    const val MAX_FALLBACK_SOURCE_PIXELS = 32_000_000L
    const val QUALITY_WIDTH_PERCENT = 90
    const val MAX_READER_PREVIEW_WIDTH = 256
    const val MAX_READER_PREVIEW_HEIGHT = 4_096
    const val MAX_READER_PREVIEW_PIXELS = 256L * 1_024L
    const val MAX_READER_PREVIEW_BYTES = 1 * 1024 * 1024
    private const val OVERVIEW_MAX_HEIGHT = 8_192
    const val OVERVIEW_MAX_PIXELS = 2_000_000L
    const val MAX_RETAINED_NATIVE_RASTER_BYTES = 64L * 1024 * 1024

    data class Target(
        val width: Int,
        val height: Int,
        val sample: Int,
    )

    /** Returns the native-memory budget for a single retained chapter page. */
    fun nativeRasterBudget(heapBytes: Long): Long =
        minOf(MAX_RETAINED_NATIVE_RASTER_BYTES, heapBytes / 3).coerceAtLeast(1)

    /**
     * Both upper bounds are exclusive, so a width of exactly 50_000 fails; 49_999 by 2_500 also
     * fails because its 124,997,500 pixels exceed MAX_SOURCE_PIXELS.
     */
    fun dimensionsAllowed(width: Int, height: Int): Boolean {
        return width in 1 until MAX_WIDTH &&
            height in 1 until MAX_HEIGHT &&
            width.toLong() * height <= MAX_SOURCE_PIXELS
    }

    fun encodedAllowed(size: Int): Boolean {
        return size in 1..MAX_ENCODED_BYTES
    }

    /**
     * Assumes a positive divisor and a non-negative value, for example ceilDiv(1601, 2) = 801.
     */
    private fun ceilDiv(value: Int, divisor: Int): Int = (value + divisor - 1) / divisor

    /** Chooses the smallest power-of-two sample that fits the reader width and pixel limits. */
    fun readerTarget(width: Int, height: Int): Target {
        require(dimensionsAllowed(width, height)) {
            "The source page dimensions exceed the supported image limit."
        }
        var sample = 1
        // The loop tests rounded-up sizes, while the returned Target uses rounded-down sizes. For
        // 3200 by 20000, sample 2 gives 1600 by 10000, which is over 4,000,000 pixels, so sample 4
        // gives 800 by 5000 and stops.
        while (ceilDiv(width, sample) > MAX_READER_WIDTH ||
            ceilDiv(width, sample).toLong() * ceilDiv(height, sample) > MAX_READER_PIXELS
        ) {
            sample *= 2
        }
        return Target(maxOf(1, width / sample), maxOf(1, height / sample), sample)
    }

    /**
     * Chooses a power-of-two overview sample for the displayed width.
     * Returns null when the sampled overview still exceeds the overview limits.
     */
    fun overviewTarget(
        width: Int,
        height: Int,
        displayWidthPx: Int,
    ): Target? {
        require(dimensionsAllowed(width, height))
        // A display wider than the source is clamped to the source width, which leaves the sample
        // at 1.
        val requiredWidth = displayWidthPx.coerceIn(1, width)
        var sample = 1
        // Doubles only while the halved width still reaches requiredWidth. For width 4000 and
        // display 900, the widths 2000 and 1000 pass and 500 fails, giving sample 4.
        while (width / (sample * 2) >= requiredWidth) sample *= 2
        val target = Target(ceilDiv(width, sample), ceilDiv(height, sample), sample)
        // Returns null for pages that are still too tall or too large at that sample, such as an
        // overview taller than 8,192 rows.
        return target.takeIf {
            it.width <= MAX_READER_TILE_WIDTH &&
                it.height <= OVERVIEW_MAX_HEIGHT &&
                it.width.toLong() * it.height <= OVERVIEW_MAX_PIXELS
        }
    }

    /**
     * Chooses a small preview for a tall, large page, bounded by [maximumBytes]
     * at four bytes per pixel. Returns null for pages that need no preview.
     */
    fun readerPreviewTarget(
        width: Int,
        height: Int,
        maximumBytes: Int = MAX_READER_PREVIEW_BYTES,
    ): Target? {
        // Only pages at least MAX_READER_PREVIEW_HEIGHT tall and at least 2,000,000 pixels get a
        // preview; fewer than 4 bytes cannot hold one pixel.
        if (!dimensionsAllowed(width, height) ||
            height < MAX_READER_PREVIEW_HEIGHT ||
            width.toLong() * height < 2_000_000L ||
            maximumBytes < 4
        ) {
            return null
        }
        // At four bytes per pixel, the default 1 MiB gives 262,144 pixels, the same as
        // MAX_READER_PREVIEW_PIXELS.
        val maximumPixels = minOf(MAX_READER_PREVIEW_PIXELS, maximumBytes.toLong() / 4)
        var sample = 1
        // For 1000 by 30000, sample 8 gives 125 by 3750, which is 468,750 pixels and too many, so
        // sample 16 gives 63 by 1875, which is 118,125 pixels.
        while (ceilDiv(width, sample) > MAX_READER_PREVIEW_WIDTH ||
            ceilDiv(height, sample) > MAX_READER_PREVIEW_HEIGHT ||
            ceilDiv(width, sample).toLong() * ceilDiv(height, sample) > maximumPixels
        ) {
            sample *= 2
        }
        return Target(ceilDiv(width, sample), ceilDiv(height, sample), sample)
    }

    /** A full fallback decode is allowed only up to a fixed source-pixel ceiling. */
    fun fallbackAllowed(width: Int, height: Int): Boolean =
        dimensionsAllowed(width, height) &&
            width.toLong() * height <= MAX_FALLBACK_SOURCE_PIXELS

    /** Checks that a decoded region raster matches the plan's width and the tile's height. */
    fun regionRasterAllowed(
        plan: ReaderPlan,
        tile: ReaderTile,
        width: Int,
        height: Int,
    ): Boolean =
        width <= plan.decodedWidth &&
            maxOf(1, plan.sourceWidth / plan.sample) <= width &&
            height <= tile.decodedHeight &&
            maxOf(1, (tile.sourceBottom - tile.sourceTop) / plan.sample) <= height

    /** A one-pixel-wide or one-pixel-high strip is allowed up to a small pixel limit. */
    fun edgeStripAllowed(width: Int, height: Int): Boolean =
        (width == 1 || height == 1) &&
            dimensionsAllowed(width, height) &&
            width.toLong() * height <= MAX_READER_EDGE_PIXELS

    /** Chooses a power-of-two reader sample and tile height for the displayed page width. */
    fun readerPlan(width: Int, height: Int, displayWidthPx: Int): ReaderPlan {
        require(dimensionsAllowed(width, height)) {
            "The source page dimensions exceed the supported image limit."
        }
        require(displayWidthPx > 0) { "The displayed page width must be positive." }
        // The target width is capped so that a very wide display cannot ask for tiles wider than
        // MAX_READER_TILE_WIDTH.
        val targetWidth = minOf(displayWidthPx, MAX_READER_TILE_WIDTH)
        var sample = 1
        // For width 9000 and display 1080, the halved widths 4500, 2250 and 1125 pass and 562
        // fails, giving sample 8 and a decoded width of 1125.
        while (sample < 32_768 && width / (sample * 2) >= targetWidth) sample *= 2
        // Needed when the display is wide. For width 10000 and display 4096, the first loop stops
        // at sample 2, which decodes 5000 columns, so this loop raises the sample to 4.
        while (ceilDiv(width, sample) > MAX_READER_TILE_WIDTH) sample *= 2
        return plan(width, height, sample, ceilDiv(width, sample), ceilDiv(height, sample))
    }

    /** Builds a reader plan from a decoded fallback target, rejecting targets that don't match the source. */
    fun fallbackPlan(width: Int, height: Int, target: Target): ReaderPlan {
        require(dimensionsAllowed(width, height))
        // countOneBits() == 1 accepts only powers of two.
        require(target.sample in 1..32_768 && target.sample.countOneBits() == 1)
        // Accepts either the rounded-down or the rounded-up decoded size; width 1001 at sample 2
        // may decode to 500 or 501.
        require(maxOf(1, width / target.sample) <= target.width &&
            target.width <= maxOf(1, (width + target.sample - 1) / target.sample))
        require(maxOf(1, height / target.sample) <= target.height &&
            target.height <= maxOf(1, (height + target.sample - 1) / target.sample))
        // The fallback result must also fit the same limits that readerTarget enforces.
        require(target.width in 1..MAX_READER_WIDTH && target.height > 0 &&
            target.width.toLong() * target.height <= MAX_READER_PIXELS)
        return plan(width, height, target.sample, target.width, target.height)
    }

    private fun plan(
        width: Int,
        height: Int,
        sample: Int,
        decodedWidth: Int,
        decodedHeight: Int,
    ): ReaderPlan {
        // Keeps each tile under 2,000,000 pixels. A decoded width of 4096 gives 488 rows, while a
        // width of 1125 gives 1777, which is capped at 768.
        val tileHeight = minOf(
            MAX_READER_TILE_HEIGHT,
            (MAX_READER_TILE_PIXELS / decodedWidth).toInt(),
        ).coerceAtLeast(1)
        return ReaderPlan(width, height, sample, decodedWidth, decodedHeight, tileHeight)
    }

    /**
     * Rows are half-open ranges: decoded rows run from decodedTop to decodedBottom, and source
     * rows run from sourceTop to sourceBottom.
     */
    data class ReaderTile(
        val index: Int,
        val sourceTop: Int,
        val sourceBottom: Int,
        val decodedTop: Int,
        val decodedBottom: Int,
        val decodedWidth: Int,
    ) {
        val decodedHeight: Int
            get() = decodedBottom - decodedTop
    }

    data class ReaderPlan(
        val sourceWidth: Int,
        val sourceHeight: Int,
        val sample: Int,
        val decodedWidth: Int,
        val decodedHeight: Int,
        val tileHeight: Int,
    ) {
        /**
         * A decoded height of 5000 with 768-row tiles gives 7 tiles, the last one 392 rows high.
         */
        val tileCount: Int
            get() = ceilDiv(decodedHeight, tileHeight)

        fun tile(index: Int): ReaderTile {
            require(index in 0 until tileCount) { "Choose a valid reader tile." }
            val decodedTop = index * tileHeight
            val decodedBottom = minOf(decodedHeight, decodedTop + tileHeight)
            val sourceTop = decodedTop * sample
            // The last tile reaches to sourceHeight so that rows lost to rounding down are still
            // read. Source height 9999 at sample 8 with a fallback height of 1249 ends at 9992
            // without this, leaving 7 rows unread.
            val sourceBottom = if (index == tileCount - 1) {
                sourceHeight
            } else {
                // The clamp stops a rounded-up decoded height from mapping past the source bottom.
                minOf(sourceHeight, decodedBottom * sample)
            }
            return ReaderTile(
                index = index,
                sourceTop = sourceTop,
                sourceBottom = sourceBottom,
                decodedTop = decodedTop,
                decodedBottom = decodedBottom,
                decodedWidth = decodedWidth,
            )
        }
    }

    /**
     * Records how the decoded page compares with the width measured on screen.
     */
    data class ReaderQuality(
        val sourceWidth: Int,
        val decodedWidth: Int,
        val displayWidth: Int,
        val widthRatio: Float,
        val sourceLimited: Boolean,
        val resolutionLimited: Boolean,
        val fallback: Boolean,
    )

    /** Describes how the source and decoded widths compare with the measured page width. */
    fun quality(
        sourceWidth: Int,
        decodedWidth: Int,
        displayWidthPx: Int,
        fallback: Boolean,
    ): ReaderQuality {
        require(sourceWidth > 0 && decodedWidth > 0 && displayWidthPx > 0)
        /**
         * A source counts as limited when it is narrower than 90% of the display; at 1080 pixels
         * the threshold is 972, so a 900-pixel source is limited.
         */
        val sourceLimited = sourceWidth * 100L < displayWidthPx * QUALITY_WIDTH_PERCENT.toLong()
        val resolutionLimited =
            decodedWidth * 100L < displayWidthPx * QUALITY_WIDTH_PERCENT.toLong()

        return ReaderQuality(
            sourceWidth = sourceWidth,
            decodedWidth = decodedWidth,
            displayWidth = displayWidthPx,
            widthRatio = decodedWidth.toFloat() / displayWidthPx.toFloat(),
            sourceLimited = sourceLimited,
            resolutionLimited = resolutionLimited,
            fallback = fallback,
        )
    }

    /**
     * Reads a big-endian unsigned 32-bit value; the 0xFF mask drops the sign extension of each
     * Kotlin byte.
     */
    private fun readUInt32(bytes: ByteArray, start: Int): Long =
        (0..3).fold(0L) { value, offset ->
            (value shl 8) or (bytes[start + offset].toLong() and 0xFF)
        }

    private fun readFourCc(bytes: ByteArray, start: Int): String =
        String(bytes, start, 4, Charsets.US_ASCII)

    /** Detects an AVIF `ftyp` major or compatible brand without decoding untrusted image payload bytes. */
    fun hasAvifBrand(bytes: ByteArray): Boolean {
        // Sixteen bytes hold one extended box header or an ftyp header with its major brand and
        // minor version.
        if (bytes.size < 16) return false
        var offset = 0
        var scanned = 0
        // Scans at most 8 boxes, and only within the first 4096 bytes.
        while (scanned < 8 && offset + 8 <= minOf(bytes.size, 4096)) {
            val type = readFourCc(bytes, offset + 4)
            var headerSize = 8
            var size = readUInt32(bytes, offset)
            // A size of 1 means a 64-bit size follows the type, so its high 32 bits must be zero.
            if (size == 1L) {
                if (offset + 16 > bytes.size || readUInt32(bytes, offset + 8) > 0) {
                    return false
                }
                size = readUInt32(bytes, offset + 12)
                headerSize = 16
            }
            // A size of 0, meaning a box that runs to the end of the file, is rejected here
            // because it is smaller than the header.
            if (size < headerSize.toLong() || size > (bytes.size - offset) || size > 4096) return false

            if (type == "ftyp") {
                // The ftyp payload is a 4-byte major brand, then a 4-byte minor version, then
                // compatible brands; brandOffset skips the first two.
                var brandOffset = offset + headerSize + 8
                val boxEnd = offset + size.toInt()
                if (brandOffset > boxEnd) return false
                if (readFourCc(bytes, offset + headerSize) in setOf("avif", "avis")) return true
                while (brandOffset + 4 <= boxEnd) {
                    if (readFourCc(bytes, brandOffset) in setOf("avif", "avis")) return true
                    brandOffset += 4
                }
                return false
            }

            // Only free, skip or wide padding boxes may come before ftyp; any other box ends the
            // scan with false.
            if (type !in setOf("free", "skip", "wide")) return false
            offset += size.toInt()
            scanned++
        }
        return false
    }
}
