/*
 * Records a page's reported width and height under its index in a snapshot map, replacing any
 * earlier entry for that index.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class PageDimensionsAction(
    private val pageDimensions: SnapshotStateMap<Int, ReaderPageDimensions>,
    private val index: Int,
) : (Int, Int) -> Unit {
    override fun invoke(
        width: Int,
        height: Int,
    ) {
        pageDimensions[index] = ReaderPageDimensions(width, height)
    }
}
