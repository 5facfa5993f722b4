/*
 * Overview artwork state, which starts as loading with no artwork, generation zero and an empty
 * error.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ChapterImageDecoder

internal data class ReaderOverviewImage(
    val artwork: ChapterImageDecoder.ReaderPreview? = null,
    val loading: Boolean = true,
    val generation: Int = 0,
    val error: String = "",
)
