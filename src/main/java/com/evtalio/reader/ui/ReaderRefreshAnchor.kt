/*
 * Holds a page number, a fractional position and a Long interaction value.
 */
package com.evtalio.reader.ui

internal data class ReaderRefreshAnchor(
    val page: Int,
    val fraction: Float,
    val interaction: Long
)
