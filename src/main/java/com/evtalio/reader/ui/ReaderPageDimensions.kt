/*
 * A width and height pair, measured or fallback, for one page.
 */
package com.evtalio.reader.ui

internal data class ReaderPageDimensions(
    val width: Int,
    val height: Int,
)
