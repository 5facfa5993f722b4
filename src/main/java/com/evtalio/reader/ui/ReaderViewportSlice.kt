/*
 * Holds the top and bottom integer edges of one viewport slice.
 */
package com.evtalio.reader.ui

data class ReaderViewportSlice(val top: Int, val bottom: Int)
