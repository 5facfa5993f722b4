/*
 * Pure geometry helpers for the reader page views, keeping no state between calls. They pick a
 * window of up to three overview pages and the width at which those pages stack into the viewport.
 * They scale page heights and turn an item's visible part of the viewport into display rows or
 * into a range of source tiles. They order tiles for loading and round decode widths to fixed
 * sizes. tileDisplayBounds maps a tile's source rows back to display rows so drawing code can
 * place it, using the same scale that tileViewport uses in the other direction.
 */
package com.evtalio.reader.ui

import androidx.compose.ui.unit.Constraints
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/** Aspect ratio and decode sizing rules for the main source ladder and overview raster. */
internal object ReaderPageLayoutPolicy {
    /**
     * Gives a window of at most three pages that holds currentPage where it can, shifted back so
     * it never runs past the end. For example, currentPage 9 of 10 pages gives 7..9. A pageCount
     * of 0 or below gives an empty range.
     */
    fun overviewPages(currentPage: Int, pageCount: Int): IntRange {
        val count = pageCount.coerceIn(0, 3)
        val first = currentPage.coerceIn(0, pageCount.coerceAtLeast(0) - count)
        return first until first + count
    }

    /**
     * Width at which the selected pages, stacked with their gaps, fit into the viewport height.
     */
    fun overviewWidth(
        viewportWidth: Int,
        viewportHeight: Int,
        gapPx: Int,
        pages: List<ReaderPageDimensions>,
    ): Int {
        // Degenerate inputs fall back to the whole viewport width, at least 1.
        if (viewportWidth <= 0 || viewportHeight <= 0 || pages.isEmpty()) return viewportWidth.coerceAtLeast(1)
        // Total stack height per pixel of width, as the sum of each page's height/width ratio;
        // coercing the width to at least 1 avoids division by zero.
        val heightForUnitWidth = pages.sumOf { page ->
            page.height.toDouble() / page.width.coerceAtLeast(1)
        }
        // Height left after the gaps between pages and one spare pixel per page, at least 1. For
        // example, viewport 1000, gap 8 and three pages give 1000 − 16 − 3 = 981.
        val safeHeight = (viewportHeight -
            gapPx.coerceAtLeast(0) * (pages.size - 1) -
            pages.size).coerceAtLeast(1)
        // With three pages of ratio 1.5 the stack needs 4.5 px per px of width, so 981 / 4.5 =
        // 218. The result is clamped into 1..viewportWidth.
        return floor(safeHeight / heightForUnitWidth).toInt()
            .coerceIn(1, viewportWidth)
    }

    /**
     * Scales the source height to widthPx while keeping the aspect ratio, so a 800x1200 source at
     * width 1080 gives 1620. Returns null for non-positive inputs, for results too large for an
     * Int, or when building Compose Constraints with this size throws.
     */
    fun height(widthPx: Int, sourceWidth: Int, sourceHeight: Int): Int? {
        if (widthPx <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return null
        val scaled = widthPx.toDouble() * sourceHeight / sourceWidth
        if (!scaled.isFinite() || scaled > Int.MAX_VALUE - 1) return null
        return scaled.roundToInt().coerceAtLeast(1).takeIf {
            runCatching { Constraints(maxWidth = widthPx, maxHeight = it) }.isSuccess
        }
    }

    /** Aligns effective raster width to 32 px. */
    fun overviewDecodeWidth(actualWidthPx: Int): Int =
        ((actualWidthPx.coerceIn(1, 4096) + 31) / 32) * 32

    /**
     * Exact page/viewport geometry: the visible part of an item in display coordinates, or null
     * when nothing of it is visible.
     */
    fun viewportSlice(
        itemOffset: Int?,
        itemHeight: Int,
        viewportStart: Int,
        viewportEnd: Int,
        displayHeight: Int,
    ): ReaderViewportSlice? {
        // Returns null when the item has no offset, is empty, or lies wholly outside
        // viewportStart..viewportEnd. The Long addition keeps offset plus height from overflowing.
        if (itemOffset == null || itemHeight <= 0 || viewportEnd <= viewportStart ||
            displayHeight <= 0 || itemOffset >= viewportEnd || itemOffset.toLong() + itemHeight <= viewportStart
        ) return null

        // The slice is measured from the item's top and clamped into 0..displayHeight; itemHeight
        // only serves the visibility test. An item at offset −300 in viewport 0..800 with
        // displayHeight 1000 gives 300..1000.
        val rawTop = (viewportStart.toLong() - itemOffset).coerceIn(0L, displayHeight.toLong()).toInt()
        val rawBottom = (viewportEnd.toLong() - itemOffset).coerceIn(rawTop.toLong(), displayHeight.toLong()).toInt()
        // Clamping can leave an empty slice, for example when only rows beyond displayHeight are
        // visible, and that also returns null.
        return if (rawBottom > rawTop) ReaderViewportSlice(rawTop, rawBottom) else null
    }

    fun tileDisplayBounds(
        displayHeight: Int,
        sourceHeight: Int,
        sourceTop: Int,
        sourceBottom: Int,
    ): ReaderTileDisplayBounds {
        // Throws IllegalArgumentException for non-positive heights or for a source row range that
        // is empty or outside 0..sourceHeight.
        require(displayHeight > 0 && sourceHeight > 0 && sourceTop in 0 until sourceHeight &&
            sourceBottom in sourceTop + 1..sourceHeight)
        // Source rows 1024..2048 of 4096 on a 1000 px display map to 250..500. Tiles that share an
        // edge round it to the same display row, so no seam opens between them.
        val top = (sourceTop.toDouble() * displayHeight / sourceHeight).roundToInt()
        val bottom = (sourceBottom.toDouble() * displayHeight / sourceHeight).roundToInt()
        return ReaderTileDisplayBounds(top, bottom)
    }

    /** Converts the exact rendered page slice into source-tile coordinates. */
    fun tileViewport(
        itemOffset: Int?,
        itemHeight: Int,
        viewportStart: Int,
        viewportEnd: Int,
        displayHeight: Int,
        sourceHeight: Int,
        tileHeight: Int,
        sample: Int,
        tileCount: Int,
    ): ReaderTileViewport? {
        // Rejects the same cases as viewportSlice, plus non-positive tile height, sample or tile
        // count.
        if (itemOffset == null || itemHeight <= 0 || viewportEnd <= viewportStart || displayHeight <= 0 ||
            sourceHeight <= 0 || tileHeight <= 0 || sample <= 0 || tileCount <= 0 ||
            itemOffset >= viewportEnd || itemOffset.toLong() + itemHeight <= viewportStart
        ) return null

        // Uses the same clamped slice as viewportSlice, kept in Long.
        val rawTop = (viewportStart.toLong() - itemOffset)
            .coerceIn(0L, displayHeight.toLong())
        val rawBottom = (viewportEnd.toLong() - itemOffset)
            .coerceIn(rawTop, displayHeight.toLong())
        // Source rows covered by one tile, which is tileHeight rows times sample.
        val tileStepInSource = tileHeight.toDouble() * sample
        // With slice 250..500 of display 1000, source height 4096, tile height 512 and sample 2,
        // one step is 1024 rows. The top maps to row 1024, which is tile 1. The bottom maps to row
        // 2048, which is tile 2, so a bottom landing exactly on a boundary pulls in the next tile.
        val firstTile = (rawTop / displayHeight.toDouble() * sourceHeight / tileStepInSource).toInt()
            .coerceIn(0, tileCount - 1)
        val lastTile = (rawBottom / displayHeight.toDouble() * sourceHeight / tileStepInSource).toInt()
            .coerceIn(firstTile, tileCount - 1)
        return ReaderTileViewport(
            first = firstTile,
            last = lastTile,
        )
    }

    /** Bounded priority: current viewport, up to two tiles ahead, then one tile behind. */
    fun tileWindow(first: Int, last: Int, tileCount: Int, lookAhead: Int): List<Int> {
        if (tileCount <= 0) return emptyList()
        // Out-of-range first and last are clamped, so the result always holds valid indices with
        // first ≤ last.
        val safeFirst = first.coerceIn(0, tileCount - 1)
        val safeLast = last.coerceIn(safeFirst, tileCount - 1)
        // Adds at most min(lookAhead, 2) tiles after the viewport; the range is empty at the last
        // tile.
        val ahead = (safeLast + 1)..minOf(tileCount - 1, safeLast + lookAhead.coerceIn(0, 2))
        val behind = max(0, safeFirst - 1) until safeFirst
        // List order is the loading priority. For example, first 3, last 4, 10 tiles and lookAhead
        // 5 give [3, 4, 5, 6, 2].
        return (safeFirst..safeLast).toList() + ahead.toList() + behind.toList()
    }

    /**
     * Rounds the width up to a bucket of 1600 or 3200, so nearby widths share one decode size;
     * widths above 3200 all get 4096.
     */
    fun decodeWidth(actualWidthPx: Int): Int =
        when {
            actualWidthPx <= 1_600 -> 1_600
            actualWidthPx <= 3_200 -> 3_200
            else -> 4_096
        }
}
