/*
 * Page image state; the defaults mean not loading, with no handle, preview or error.
 */
package com.evtalio.reader.ui

internal data class ReaderPageImage(
    val handle: ReaderImageHandle? = null,
    val loading: Boolean = false,
    val error: String = "",
    val generation: Int = 0,
    val preview: ReaderPagePreview? = null,
)
