/*
 * Draws the batch at a given lazy-list index as MangaQueueControls, passing the shared controller
 * and the currently selected group through unchanged.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evtalio.reader.DownloadBatch
import com.evtalio.reader.MangaAppController

class MangaBatchItem(
    private val items: List<DownloadBatch>,
    private val app: MangaAppController,
    private val selected: MangaDownloadGroup,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        MangaQueueControls(app, selected, items[index])
    }
}
