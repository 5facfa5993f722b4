/*
 * Draws a page item onto a Compose canvas from two sources. Decoded source tiles are placed at the
 * display rows that ReaderPageLayoutPolicy.tileDisplayBounds gives them. A full-width coarse
 * preview fills the rows of the visible slice that the tiles do not cover. Both paths clip to a
 * horizontal band, then restore the canvas and draw size in finally, so the clip does not carry
 * into later drawing. The preview gap walk expects covered to be ordered by top.
 */
package com.evtalio.reader.ui

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.evtalio.reader.ChapterImagePolicy
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Paints the parts of the clip not covered by tiles from one full-width preview. */
fun DrawScope.drawReaderPreviewViewport(
    preview: ImageBitmap,
    displayHeight: Int,
    clip: ReaderViewportSlice,
    covered: List<ReaderTileDisplayBounds> = emptyList(),
) {
    // start is the first row of the clip that is not yet painted or covered.
    var start = clip.top
    covered.forEach { tile ->
        if (tile.bottom > start && tile.top < clip.bottom) {
            paintPreviewRange(preview, displayHeight, start, min(tile.top, clip.bottom))
            start = max(start, min(tile.bottom, clip.bottom))
        }
    }
    paintPreviewRange(preview, displayHeight, start, clip.bottom)
}

/**
 * Paints source tiles in the item's natural display coordinates, clipped to the visible slice.
 */
fun DrawScope.drawReaderRasterViewport(
    rasters: List<Pair<ChapterImagePolicy.ReaderTile, ImageBitmap>>,
    displayHeight: Int,
    sourceHeight: Int,
    clip: ReaderViewportSlice,
) {
    val canvasSize = drawContext.size
    drawContext.canvas.save()
    try {
        // Clips to the full canvas width and only the visible rows.
        drawContext.transform.clipRect(0f, clip.top.toFloat(), canvasSize.width, clip.bottom.toFloat())
        rasters.forEach { (tile, bitmap) ->
            val bounds = ReaderPageLayoutPolicy.tileDisplayBounds(
                displayHeight = displayHeight,
                sourceHeight = sourceHeight,
                sourceTop = tile.sourceTop,
                sourceBottom = tile.sourceBottom,
            )
            // Skips tiles outside the clip; tileDisplayBounds has already thrown for an invalid
            // tile source range.
            if (bounds.bottom <= clip.top || bounds.top >= clip.bottom ||
                bounds.bottom <= bounds.top
            ) return@forEach
            // Stretches the whole bitmap to the canvas width and to the tile's display height, so
            // tiles decoded at any sample fill the same rows.
            drawImage(
                image = bitmap,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(bitmap.width, bitmap.height),
                dstOffset = IntOffset(0, bounds.top),
                dstSize = IntSize(canvasSize.width.roundToInt().coerceAtLeast(1), bounds.bottom - bounds.top),
                filterQuality = FilterQuality.Low,
            )
        }
    } finally {
        drawContext.canvas.restore()
        // Restore the draw size saved before clipping.
        drawContext.size = canvasSize
    }
}

/**
 * Paints rows top..bottom by drawing the whole preview scaled to width × displayHeight under a
 * clip, so each range shows the matching part of the page.
 */
private fun DrawScope.paintPreviewRange(
    preview: ImageBitmap,
    displayHeight: Int,
    top: Int,
    bottom: Int,
) {
    // Empty or inverted ranges from the gap walk draw nothing.
    if (bottom <= top) return
    val width = size.width
    val canvasSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.clipRect(0f, top.toFloat(), width, bottom.toFloat())
        drawImage(
            image = preview,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(preview.width, preview.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(size.width.roundToInt().coerceAtLeast(1), displayHeight),
            filterQuality = FilterQuality.Low,
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = canvasSize
    }
}
