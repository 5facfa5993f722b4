/*
 * Holds the first and last integer positions of a tile viewport.
 */
package com.evtalio.reader.ui

data class ReaderTileViewport(val first: Int, val last: Int)
