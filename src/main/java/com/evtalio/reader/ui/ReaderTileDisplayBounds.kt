/*
 * Holds a tile's displayed top and bottom edges as integers.
 */
package com.evtalio.reader.ui

data class ReaderTileDisplayBounds(val top: Int, val bottom: Int)
