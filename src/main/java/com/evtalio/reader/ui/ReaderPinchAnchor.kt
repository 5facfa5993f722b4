/*
 * Holds the page, page and horizontal offsets, zoom and overview window of a pinch.
 */
package com.evtalio.reader.ui

internal data class ReaderPinchAnchor(
    val page: Int,
    val pageOffset: Float,
    val horizontalOffset: Float,
    val zoom: Float,
    val overview: ReaderOverviewWindow
)
