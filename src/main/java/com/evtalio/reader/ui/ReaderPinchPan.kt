/*
 * Pairs an integer pan offset with the range it falls within.
 */
package com.evtalio.reader.ui

internal data class ReaderPinchPan(
    val offset: Int,
    val range: Int
)
