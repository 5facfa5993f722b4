/*
 * Describes an overview of a page range and derives its minimum zoom from page sizes, using the
 * fallback size for any page that has not been measured.
 */
package com.evtalio.reader.ui

import kotlin.ranges.IntRange

internal data class ReaderOverviewWindow(
    val pages: IntRange,
    val fallback: ReaderPageDimensions,
    val width: Int,
    val height: Int,
    val gap: Int,
) {
    fun dimensionsFor(
        index: Int,
        measured: Map<Int, ReaderPageDimensions>,
    ): ReaderPageDimensions = measured[index] ?: fallback

    fun minimumZoom(
        measured: Map<Int, ReaderPageDimensions>,
    ): Float {
        val dimensions = pages.map { dimensionsFor(it, measured) }
        // The policy width divided by the window width, so 300 over 1200 gives 0.25.
        return ReaderPageLayoutPolicy.overviewWidth(width, height, gap, dimensions).toFloat() / width
    }
}
